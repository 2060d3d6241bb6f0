#!/bin/bash
# The start command (README): builds, then runs com.callador.Start under Robolectric with the
# arguments given: [--proxy HOST:PORT] [--location LAT,LNG] [SERVICE ACTION JSON_ARGUMENTS].
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt >&2
exec java -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false \
	-cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.callador.Start "$@"
