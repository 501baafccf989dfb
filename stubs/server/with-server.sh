#!/bin/bash
# Runs a Maven command with the stand-in server up, its JVM options handed to the tests' JVM
# through the run.jvm property; stops the server afterwards.
DIR=$(cd "$(dirname "$0")" && pwd)
OPTS=$("$DIR/start.sh") || exit 1
trap '"$DIR/start.sh" stop' EXIT
"$@" "-Drun.jvm=$OPTS"
