#!/usr/bin/env bash
# Builds Vapor, starts the server stand-in (stubs/StandInServer.java) on 127.0.0.1:$STUB_PORT
# (default 8765) and opens MicroEmulator's window running AIChatMIDlet, its HTTP sent there
# through the JVM's proxy setting. The phone's memory card is
# target/phone/.microemulator/filesystem, one folder per drive.
set -e
cd "$(dirname "$0")"
port=${STUB_PORT:-8765}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/emulator.cp
card=target/phone/.microemulator/filesystem
mkdir -p "$card/E:/Images" "$card/C:/Data/Images"
java stubs/StandInServer.java "$port" &
trap 'kill $!' EXIT
java -Duser.home="$PWD/target/phone" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "target/classes:$(cat target/emulator.cp)" \
    org.microemu.app.Main --appclassloader system --impl org.microemu.cldc.file.FileSystem AIChatMIDlet
