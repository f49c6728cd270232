#!/bin/bash
# Builds the game if needed and starts it in MicroEmulator's Swing window.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --device device/device.xml SMIDlet
