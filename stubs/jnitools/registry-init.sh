#!/usr/bin/env bash
# Stand-in for the installer, its registry part: writes the HKLM\Software\DigiSigner values an installer
# leaves into the stand-in registry, keeping values already there.
set -euo pipefail
source "$(dirname "$0")/../env.sh"
REG="$DIGISIGNER_PROFILE/registry.txt"
KEY='HKLM\Software\DigiSigner'
mkdir -p "$DIGISIGNER_PROFILE"
touch "$REG"
while IFS='=' read -r name value; do
  grep -qiF "$KEY"$'\t'"$name"$'\t' "$REG" || printf '%s\t%s\t%s\n' "$KEY" "$name" "$value" >> "$REG"
done <<VALUES
install_path=$DIGISIGNER_PROFILE/Program Files/DigiSigner
exe_name=DigiSigner
elevated_exe_name=DigiSignerElevated
context_name=HKCU
start_menu=$DIGISIGNER_PROFILE/Start Menu/DigiSigner
update_server_url=http://localhost:$HTTP_PORT/update/
cert_download_url=http://localhost:$HTTP_PORT/
current_version=4.0.9
VALUES
