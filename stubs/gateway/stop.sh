#!/bin/sh
# Stand-in for the app's gateway server (not the real one): stops the instance started by
# start.sh <outdir>, found by <outdir>/gateway.pid.
[ -n "$1" ] || { echo "usage: $0 <outdir>" >&2; exit 2; }
pidfile="$1/gateway.pid"
[ -f "$pidfile" ] || exit 0
pid=$(cat "$pidfile")
# only our own process: the pid may have been reused since
if [ -n "$pid" ] && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q GatewayStandIn; then
	kill "$pid"
	for i in $(seq 1 50); do
		kill -0 "$pid" 2>/dev/null || break
		sleep 0.1
	done
	kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
fi
rm -f "$pidfile"
exit 0
