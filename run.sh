#!/usr/bin/env bash
# Builds Vapor and opens MicroEmulator's window running AIChatMIDlet.
# The phone's memory card is target/phone/.microemulator/filesystem, one folder per drive.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/emulator.cp
card=target/phone/.microemulator/filesystem
mkdir -p "$card/E:/Images" "$card/C:/Data/Images"
exec java -Duser.home="$PWD/target/phone" -cp "target/classes:$(cat target/emulator.cp)" \
    org.microemu.app.Main --appclassloader system --impl org.microemu.cldc.file.FileSystem AIChatMIDlet
