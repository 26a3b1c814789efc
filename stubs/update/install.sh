#!/usr/bin/env bash
# Stand-in for the installer, its program part: the version folder <install_path>/4.0.9 with the launchers
# named by exe_name and elevated_exe_name (they stand in for the .exe files: this build's jar with the
# stand-ins, arguments passed on), the version's registry.properties and shlink.properties, the shortcuts
# in start_menu, and LATEST (4.0.9) in the update server's folder. Reads the HKLM values registry-init.sh wrote.
# "install.sh VERSION DIR" writes only such a version folder DIR/VERSION (e.g. to make an update zip).
set -euo pipefail
source "$(dirname "$0")/../env.sh"
hklm() { awk -F'\t' -v n="$1" 'tolower($1) == "hklm\\software\\digisigner" && tolower($2) == n { print $3 }' "$DIGISIGNER_PROFILE/registry.txt"; }
V="${1:-4.0.9}"; DIR="${2:-$(hklm install_path)}"; MENU="$(hklm start_menu)"
mkdir -p "$DIR/$V"
for exe in "$(hklm exe_name)" "$(hklm elevated_exe_name)"; do
  printf '#!/usr/bin/env bash\n# %s %s, stands in for the .exe: starts DigiSigner with the stand-ins\nexport DIGISIGNER_PROFILE="${DIGISIGNER_PROFILE:-%s}"\nexec bash %q "$@"\n' \
    "$exe" "$V" "$DIGISIGNER_PROFILE" "$STUBS/run.sh" > "$DIR/$V/$exe"
  chmod +x "$DIR/$V/$exe"
done
cat > "$DIR/$V/registry.properties" <<PROPS
# registry values of version $V: INSTALL_DIR is install_path, HKCR goes under <context_name>\Software\Classes
hive0=HKLM
key0=Software\DigiSigner
valueName0=exe_name
value0=$(hklm exe_name)
hive1=HKLM
key1=Software\DigiSigner
valueName1=elevated_exe_name
value1=$(hklm elevated_exe_name)
hive2=HKCR
key2=*\shell\DigiSigner\command
valueName2=
value2="INSTALL_DIR/$V/$(hklm exe_name)" "%1"
PROPS
cat > "$DIR/$V/shlink.properties" <<PROPS
# shortcuts of version $V: INSTALL_DIR is the version folder, START_MENU_DIR is start_menu
shName0=START_MENU_DIR/DigiSigner Reinnoire Certificat.desktop
shTarget0=INSTALL_DIR/$(hklm exe_name)
shParam0=-renew
shImage0=INSTALL_DIR/$(hklm exe_name)
shImageIndex0=0
shName1=START_MENU_DIR/DigiSigner Descarcare Certificat.desktop
shTarget1=INSTALL_DIR/$(hklm exe_name)
shParam1=-certDownload
shImage1=INSTALL_DIR/$(hklm exe_name)
shImageIndex1=0
PROPS
[ $# = 0 ] || exit 0
mkdir -p "$MENU" "$DIGISIGNER_PROFILE/update-server"
EXE="$DIR/$V/$(hklm exe_name)"
printf '[Desktop Entry]\nType=Application\nExec="%s" -renew\nIcon=%s,0\n' "$EXE" "$EXE" > "$MENU/DigiSigner Reinnoire Certificat.desktop"
printf '[Desktop Entry]\nType=Application\nExec="%s" -certDownload\nIcon=%s,0\n' "$EXE" "$EXE" > "$MENU/DigiSigner Descarcare Certificat.desktop"
[ -f "$DIGISIGNER_PROFILE/update-server/LATEST" ] || echo "$V" > "$DIGISIGNER_PROFILE/update-server/LATEST"
