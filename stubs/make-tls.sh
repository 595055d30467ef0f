#!/usr/bin/env bash
# Makes the stand-ins' TLS files with the JDK's keytool: tls.p12 (a self-signed RSA 2048 key and
# certificate, alias "stubs", for every *.example host in stubs/hosts) and trust.p12 (that certificate
# as a trusted entry). Both use the password "changeit". Does nothing when both files exist.
# Usage: stubs/make-tls.sh [outdir]   (default: target/stubs of the project)
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:-$here/../target/stubs}"
if [ -f "$out/tls.p12" ] && [ -f "$out/trust.p12" ]; then exit 0; fi
mkdir -p "$out"
san="$(sed 's/#.*//' "$here/hosts" | tr -s ' \t' '\n' | grep '\.example$' | sort -u | sed 's/^/dns:/' | paste -sd, -)"
rm -f "$out/tls.p12" "$out/trust.p12" "$out/stubs.crt"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-ins.example" \
    -ext "SAN=$san" -keystore "$out/tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -rfc -alias stubs -keystore "$out/tls.p12" -storepass changeit -file "$out/stubs.crt"
keytool -importcert -noprompt -alias stubs -file "$out/stubs.crt" -keystore "$out/trust.p12" -storetype PKCS12 -storepass changeit
rm -f "$out/stubs.crt"
