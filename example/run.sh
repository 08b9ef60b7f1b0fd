#!/usr/bin/env bash
# Builds the library and runs the example; run it inside stubs/host.sh, as the README says.
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -Djava.library.path=target/native -cp "target/classes:$(cat target/classpath.txt)" example/DiskExample.java
