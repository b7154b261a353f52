#!/usr/bin/env bash
# Makes the office stand-in's TLS certificate (SAN office.streamhub.example) with its trust store,
# and the hosts file that maps the office name to this machine, under the given target folder.
set -euo pipefail
target=$1
[ -f "$target/office-trust.p12" ] && exit 0
mkdir -p "$target"
rm -f "$target/office.p12" "$target/office.cer"
keytool -genkeypair -alias office -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=office.streamhub.example -ext SAN=dns:office.streamhub.example \
  -keystore "$target/office.p12" -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias office -keystore "$target/office.p12" -storepass changeit -file "$target/office.cer"
keytool -importcert -noprompt -alias office -file "$target/office.cer" \
  -keystore "$target/office-trust.p12" -storetype PKCS12 -storepass changeit
printf '127.0.0.1 office.streamhub.example localhost\n' > "$target/hosts"
