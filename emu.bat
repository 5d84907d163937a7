@echo off
rem Asm Studio calls: emu.bat "EMULATOR FOLDER" EMULATOR.exe
%1\%2
