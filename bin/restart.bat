@echo off
rem Restarts the service on Windows. CPService.restart runs this script in bin\ (cmd /c start /b
rem restart.bat, its output going to bin\restart_<time>.log); the working folder of the service is the
rem one above bin\. The java process that runs com.ixlatra.service.CPService is stopped and started again
rem there with the same command line.
cd ..
for /f "tokens=1,* delims==" %%a in ('wmic process where "name like 'java%%' and commandline like '%%com.ixlatra.service.CPService%%'" get CommandLine^,ProcessId /value') do (
    for /f "delims=" %%c in ("%%b") do set "%%a=%%c"
)
taskkill /pid %ProcessId% /f
:wait
tasklist /fi "pid eq %ProcessId%" | find /i "java" > nul && (ping -n 2 127.0.0.1 > nul & goto wait)
start "" /b %CommandLine%
exit
