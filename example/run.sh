#!/usr/bin/env bash
# Builds the reactor, then runs each example's main in its own JVM under Robolectric.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
cp="$root/example/target/classpath.txt"
mvn -B -q -pl example -am -DskipTests process-test-classes dependency:build-classpath -Dmdep.outputFile="$cp"
for main in HpplayExample ScreenCaptureExample; do
  java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$root/002_screencapture/target/native" \
    -cp "$root/example/target/classes:$(cat "$cp"):$root/example/target/monitor/classes.jar" \
    com.hpplay.example.$main
done
