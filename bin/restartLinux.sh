#!/bin/bash
# Restarts the service on Linux. CPService.restart runs this script in bin/ as its child, so the
# parent process is the service, whose working folder is the one above bin/. The service is stopped
# and started again there with the same command line; its output goes to bin/restart.log.
exec > restart.log 2>&1 < /dev/null
PID=$PPID
mapfile -d '' CMD < /proc/$PID/cmdline
kill $PID
while kill -0 $PID 2> /dev/null; do
    sleep 1
done
cd ..
exec "${CMD[@]}"
