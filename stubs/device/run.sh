#!/usr/bin/env bash
# The phone stand-in: builds the app if needed, starts the backend replacement on a free loopback port, points the
# app at it and taps the app's icon under Robolectric; then reads commands from standard input (see phone/Device.java).
#   stubs/device/run.sh            # type commands
#   stubs/device/run.sh < script   # or pipe a script in
set -e
cd "$(dirname "$0")/../.."
t=${BUILD_DIR:-target}   # another build folder: BUILD_DIR=/some/dir stubs/device/run.sh
if [ ! -f $t/cp.txt ] || [ ! -d $t/test-classes/phone ] || [ -n "$(find src stubs pom.xml -newer $t/cp.txt -print -quit)" ]; then
  mvn -q -DbuildDir="$(mkdir -p $t && cd $t && pwd)" -DskipTests test-compile >&2 </dev/null
  mvn -q dependency:build-classpath -Dmdep.outputFile=$t/cp.txt -Dmdep.includeScope=test >&2 </dev/null
fi
# the real spinner selection: otherwise each re-posted setSelection (the scanner's tabs) calls the listener again
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging.enabled=false -Drobolectric.useRealSpinnerSelection=true "$@" \
  -cp $t/test-classes:$t/classes:$(cat $t/cp.txt) phone.Device
