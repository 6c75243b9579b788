#!/usr/bin/env bash
# The app's start: the master stand-in on 127.0.0.1 (stubs/master/master.conf), the camera stand-in
# on 127.0.0.1:8080 (account admin/admin) and the cloud stand-in (message 50100, voice 52100), then the
# launcher StandByScreen under Robolectric, the app's host here. Prints what the screen shows and writes
# target/StandByScreen.png; the stand-ins' logs go to target/master.log, target/camera.log and target/cloud.log.
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/master/MasterStandIn.java --conf stubs/master/master.conf > target/master.log 2>&1 &
master=$!
java stubs/camera/CameraStandIn.java --port 8080 --user admin --password admin > target/camera.log 2>&1 &
camera=$!
java stubs/cloud/CloudStandIn.java --listen 127.0.0.1 50100 52100 --control 0 > target/cloud.log 2>&1 &
cloud=$!
trap 'kill $master $camera $cloud 2>/dev/null' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
