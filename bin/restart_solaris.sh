#!/bin/ksh
# Restarts the service on Solaris. CPService.restart runs this script in bin/ as its child, so the
# parent process is the service, whose working folder is the one above bin/. The service is stopped
# and started again there with the same command line (pargs -l quotes it for the shell); its output
# goes to bin/restart.log.
exec > restart.log 2>&1 < /dev/null
PID=$PPID
CMD=`pargs -l $PID`
kill $PID
while kill -0 $PID 2> /dev/null; do
    sleep 1
done
cd ..
eval exec "$CMD"
