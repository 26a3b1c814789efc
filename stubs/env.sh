# Sourced by the stand-in scripts: where the stand-ins live and what the JVM is given to find them.
STUBS="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(dirname "$STUBS")"
# The stand-in Windows profile: registry.txt, certificate stores under certs/<STORE>/, the test CA.
export DIGISIGNER_PROFILE="${DIGISIGNER_PROFILE:-$HOME/.digisigner-profile}"
# the Windows commands reg and tasklist
export PATH="$STUBS/bin:$PATH"
# the stand-in services' http port, set in the program's digisigner.properties (tsa_url)
HTTP_PORT=$(sed -n 's|^tsa_url=http://localhost:\([0-9]*\)/.*|\1|p' "$ROOT/src/main/resources/digisigner.properties")
NATIVE="$ROOT/build/native"
CLASSPATH_ALL="$ROOT/target/classes:$ROOT/target/lib/*"
JAVA_STANDIN_OPTS=(-Djava.library.path="$NATIVE" -Djava.security.properties="$STUBS/mscapi/java.security")
