#!/usr/bin/env bash
# The app's start: the master stand-in on 127.0.0.1 (stubs/master/master.conf), then the launcher
# StandByScreen under Robolectric, the app's host here. Prints what the screen shows and writes
# target/StandByScreen.png; the stand-in's frame log goes to target/master.log.
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/master/MasterStandIn.java --conf stubs/master/master.conf > target/master.log 2>&1 &
master=$!
trap 'kill $master 2>/dev/null' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
