#!/usr/bin/env bash
# Stand-in for the installer, its certificate part: the profile folders, the test CA,
# the token (SoftHSM2 at /usr/lib/libeTPkcs11.so), the "Other People" certificates, the
# TLS trust store and the https server's key. Re-runnable: only what is missing is made.
set -euo pipefail
source "$(dirname "$0")/../env.sh"
P="$DIGISIGNER_PROFILE"; CA="$P/ca"; LIB=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$P"/certs/{MY,CA,Root,ADDRESSBOOK} "$CA"
testca() { java -cp "$CLASSPATH_ALL" standin.services.TestCa "$@"; }
testca init
cp "$CA/ca.cer" "$P/certs/Root/IXRAVO_TEST_CA.cer"
ln -sf "$LIB" /usr/lib/libeTPkcs11.so

# the token: key pair IxravoPrivateKey/IxravoPublicKey and the user certificate, CKA_ID = SHA-1 of the modulus
P11=(pkcs11-tool --module "$LIB" --token-label DigiSigner --login --pin 1234)
if [ ! -f "$CA/token.cer" ] || ! "${P11[@]}" -O 2>/dev/null | grep -q IxravoPrivateKey; then
  softhsm2-util --delete-token --token DigiSigner >/dev/null 2>&1 || true
  softhsm2-util --init-token --free --label DigiSigner --pin 1234 --so-pin 12345678 >/dev/null
  T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
  testca p12 "C=RO,O=Test Org,CN=Test User" user "$T/u.p12" "$T/u.cer"
  openssl pkcs12 -in "$T/u.p12" -passin pass:changeit -nocerts -nodes 2>/dev/null | openssl pkey -outform DER -out "$T/key.der"
  openssl pkey -inform DER -in "$T/key.der" -pubout -outform DER -out "$T/pub.der"
  ID=$(openssl rsa -inform DER -in "$T/key.der" -noout -modulus | cut -d= -f2 | perl -ne 'chomp; print pack("H*", $_)' | sha1sum | cut -c1-40)
  "${P11[@]}" -w "$T/key.der" -y privkey -d "$ID" -a IxravoPrivateKey --usage-sign --usage-decrypt >/dev/null
  "${P11[@]}" -w "$T/pub.der" -y pubkey -d "$ID" -a IxravoPublicKey >/dev/null
  "${P11[@]}" -w "$T/u.cer" -y cert -d "$ID" -a "Test User" >/dev/null
  cp "$T/u.cer" "$CA/token.cer"
fi

# "Other People": certificates with their keys kept in ca/<name>.p12 (password changeit)
for who in "Ana Popescu" "Ion Ionescu"; do
  f="${who// /_}"
  [ -f "$CA/$f.p12" ] || testca p12 "C=RO,O=Test Org,CN=$who" user "$CA/$f.p12" "$P/certs/ADDRESSBOOK/$f.cer"
done
# the https server's key and certificate (SAN localhost)
[ -f "$CA/server.p12" ] || testca p12 "C=RO,O=IXRAVO S.A.,CN=localhost" server "$CA/server.p12" "$CA/server.cer"
# the TLS trust store beside the program's classes and jar
for d in "$ROOT/target/p12" "$ROOT/target/classes/p12"; do
  mkdir -p "$d"; rm -f "$d/truststore.jks"
  keytool -importcert -noprompt -alias ixravo-test-ca -file "$CA/ca.cer" -keystore "$d/truststore.jks" \
    -storetype JKS -storepass TRUSTSTORE_PASSWORD >/dev/null 2>&1
done
# the token's key registered with the enrollment service
bash "$STUBS/services/enroll-register.sh"
