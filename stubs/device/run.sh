#!/usr/bin/env bash
# The phone stand-in: builds the app if needed, starts the backend replacement on a free loopback port, points the
# app at it and taps the app's icon under Robolectric; then reads commands from standard input (see phone/Device.java).
#   stubs/device/run.sh            # type commands
#   stubs/device/run.sh < script   # or pipe a script in
set -e
cd "$(dirname "$0")/../.."
if [ ! -f target/cp.txt ] || [ ! -d target/test-classes/phone ] || [ -n "$(find src stubs pom.xml -newer target/cp.txt -print -quit)" ]; then
  mvn -q -DskipTests test-compile >&2 </dev/null
  mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2 </dev/null
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging.enabled=false "$@" \
  -cp target/test-classes:target/classes:$(cat target/cp.txt) phone.Device
