<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Using the device</title></head>
<body><h1>Using the device</h1>
<p>Fit the pads, switch the device on, then raise the intensity until you feel a comfortable tingling.</p></body></html>
