{"version":{"engine":"1.4.0.3","product":"1.4.0.3"}}
