#!/bin/bash
# Builds the game if needed, starts the score server stand-in on a local port and the game in
# MicroEmulator's Swing window; the server stops when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
PORT=${SCORE_PORT:-18080}
java -cp target/classes ScoreServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Main --device device/device.xml SMIDlet
