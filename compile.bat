@echo off
rem Asm Studio calls: compile.bat NAME "FOLDER" .EXT
rem TASM assembles FOLDER\NAME.EXT to FOLDER\NAME.bin, then Devpac8X makes FOLDER\NAME.8xp from it.
tasm -80 -i -b %2\%1%3 %2\%1.bin
devpac8x %2\%1
