@echo off
rem Converts the PCL file %1 into the PostScript file %2 with GhostPCL.
pcl6 -dNOPAUSE -dBATCH -dSAFER -sDEVICE=ps2write -sOutputFile=%2 %1
