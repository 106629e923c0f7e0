#!/usr/bin/env bash
# The app's start (README): builds, then runs the backend stand-in and the app under Robolectric.
# Bridge calls and device actions are read from standard input, one a line.
set -euo pipefail
cd "$(dirname "$0")"
out=${BUILD_DIR:-target}
mvn -q -B test-compile dependency:build-classpath -Dbuild.dir="$PWD/$out" -Dmdep.outputFile="$PWD/$out/start.classpath" \
    -Dmdep.includeScope=test </dev/null >&2
exec java -Djavax.net.ssl.trustStore="$out/backend.p12" -Djavax.net.ssl.trustStorePassword=backendpass \
    -Djavax.net.ssl.trustStoreType=PKCS12 -Djdk.tls.namedGroups=secp256r1,secp384r1,secp521r1 \
    -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr \
    -cp "$out/test-classes:$out/classes:$(cat "$out/start.classpath")" com.galbeto.core.start.Start
