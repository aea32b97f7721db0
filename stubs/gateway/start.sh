#!/bin/bash
# Stand-in for the app's gateway server (not the real one): builds it into <outdir> and starts it
# in the background on 127.0.0.1:80 (http) and 127.0.0.1:443 (https); log <outdir>/gateway.log,
# pid <outdir>/gateway.pid. Stop it with stop.sh <outdir>; it also stops itself after 2 hours.
set -e
[ -n "$1" ] || { echo "usage: $0 <outdir>" >&2; exit 2; }
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
out=$(cd "$1" && pwd)
jar="$out/lib/json-20240303.jar"

if [ ! -f "$jar" ]; then
	mkdir -p "$out/lib"
	m2="${HOME}/.m2/repository/org/json/json/20240303/json-20240303.jar"
	if [ -f "$m2" ]; then
		cp "$m2" "$jar"
	else
		mvn -q dependency:copy -Dartifact=org.json:json:20240303 -DoutputDirectory="$out/lib"
	fi
fi

rm -rf "$out/classes"
javac -nowarn -d "$out/classes" -cp "$jar" "$here/GatewayStandIn.java"

[ -f "$out/keystore.p12" ] && [ -f "$out/truststore.jks" ] || sh "$here/certs.sh" "$out"

"$here/stop.sh" "$out"

nohup java -cp "$out/classes:$jar" GatewayStandIn "$here/gateway-data.json" "$out/keystore.p12" changeit \
	> "$out/gateway.log" 2>&1 < /dev/null &
pid=$!
echo $pid > "$out/gateway.pid"

for i in $(seq 1 100); do
	if ! kill -0 $pid 2>/dev/null; then
		echo "gateway stand-in did not start:" >&2
		cat "$out/gateway.log" >&2
		rm -f "$out/gateway.pid"
		exit 1
	fi
	if grep -q "listening" "$out/gateway.log" && (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
		echo "gateway stand-in started (pid $pid), log $out/gateway.log"
		exit 0
	fi
	sleep 0.2
done
echo "gateway stand-in: port 80 did not answer" >&2
exit 1
