#!/usr/bin/env bash
# Builds the reactor, then runs the example's main in its own JVM under Robolectric.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
cd "$root"
cp="$root/example/target/classpath.txt"
mvn -B -q -pl example -am -DskipTests process-test-classes dependency:build-classpath -Dmdep.outputFile="$cp"
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "$root/example/target/classes:$(cat "$cp"):$root/example/target/monitor/classes.jar" \
  com.hpplay.example.HpplayExample "$@"
