#!/usr/bin/env bash
# Starts Estabili under Robolectric as a phone would, reading commands from standard input
# (see README). The optional argument is the folder that stands for the phone's storage.
set -euo pipefail
storage=$(realpath -m "${1:-$(dirname "$0")/target/phone}")
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Destabili.storage="$storage" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.daltaro.estabili.launcher.Phone
