#!/usr/bin/env bash
# Runs the example app (src/test/java/example/CabinetExample.java) for SECONDS (default 30) with
# what it joins: mosquitto, a socat pty pair, the protocol-3 board stand-in serving boards 1 and 2
# of CELLS (default 3) cells, and the platform stand-in. Stops all it started when it ends.
set -euo pipefail
cd "$(dirname "$0")/.."
seconds=${1:-30}
cells=${2:-3}
work=$(mktemp -d)
trap 'kill $(jobs -p) 2>/dev/null || true; rm -rf "$work"' EXIT
free_port() { python3 -c 'import socket; s = socket.socket(); s.bind(("", 0)); print(s.getsockname()[1])'; }
broker_port=$(free_port)
platform_port=$(free_port)

mosquitto -p "$broker_port" > "$work/mosquitto.log" 2>&1 &
socat pty,raw,echo=0,link="$work/library" pty,raw,echo=0,link="$work/device" &
python3 stubs/platform_server.py "$platform_port" &
sleep 1
python3 stubs/board.py "$work/device" 1,2 10 | sed -u 's/^/[board] /' &
echo "broker on port $broker_port: mosquitto_pub -p $broker_port -t <the topic printed below> -m '<command JSON>'"

mvn -B -q test -Dtest=CabinetExample -Dsurefire.failIfNoSpecifiedTests=false \
  -Dexample.port="$work/library" -Dexample.cells="$cells" -Dexample.seconds="$seconds" \
  -Dexample.broker="tcp://localhost:$broker_port" -Dexample.platformPort="$platform_port"
