#!/usr/bin/env bash
# The app's start: the master stand-in on 127.0.0.1 (stubs/master/master.conf) and the camera stand-in
# on 127.0.0.1:8080 (account admin/admin), then the launcher StandByScreen under Robolectric, the app's
# host here. Prints what the screen shows and writes target/StandByScreen.png; the stand-ins' logs go to
# target/master.log and target/camera.log.
cd "$(dirname "$0")/.."
mkdir -p target
java stubs/master/MasterStandIn.java --conf stubs/master/master.conf > target/master.log 2>&1 &
master=$!
java stubs/camera/CameraStandIn.java --port 8080 --user admin --password admin > target/camera.log 2>&1 &
camera=$!
trap 'kill $master $camera 2>/dev/null' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
