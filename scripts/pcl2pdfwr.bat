@echo off
rem Converts the PCL file %1 into the PDF file %2 with GhostPCL.
pcl6 -dNOPAUSE -dBATCH -dSAFER -sDEVICE=pdfwrite -sOutputFile=%2 %1
