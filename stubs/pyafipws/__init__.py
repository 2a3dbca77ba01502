# Stand-in for the pyafipws package (not served here): see wsaa.py and wsfev1.py.
