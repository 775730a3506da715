#!/usr/bin/env bash
# Starts the Orbit Play stand-in server and the game in MicroEmulator (240x400 touch screen).
set -eu
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
java -cp "$CP" orbitplay.OrbitPlayServer &
server=$!
trap 'kill $server' EXIT
java -cp "$CP" org.microemu.app.Main --usesystemclassloader --resizableDevice 240 400 "$@" pl.calmetix.pasjans.M
