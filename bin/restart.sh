#!/bin/sh
# Restarts the service on Mac. CPService.restart runs this script in bin/ as its child, so the
# parent process is the service, whose working folder is the one above bin/. The service is stopped
# and started again there with the same command line (read with ps, which joins the arguments with
# spaces); its output goes to bin/restart.log.
exec > restart.log 2>&1 < /dev/null
PID=$PPID
CMD=`ps -ww -o command= -p $PID`
kill $PID
while kill -0 $PID 2> /dev/null; do
    sleep 1
done
cd ..
exec $CMD
