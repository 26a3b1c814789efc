#!/usr/bin/env bash
# Stand-in for the installer, its enrollment part: registers the token's public key with the enrollment
# service under the token id TOKEN0001, for a certificate with the token certificate's subject.
set -euo pipefail
source "$(dirname "$0")/../env.sh"
E="$DIGISIGNER_PROFILE/ca/enroll"; mkdir -p "$E"
pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --token-label DigiSigner --login --pin 1234 \
  --read-object --type pubkey --label IxravoPublicKey -o "$E/TOKEN0001.key" >/dev/null 2>&1
openssl x509 -inform DER -in "$DIGISIGNER_PROFILE/ca/token.cer" -noout -subject -nameopt RFC2253,-dn_rev \
  | sed 's/^subject=//' > "$E/TOKEN0001.dn"
