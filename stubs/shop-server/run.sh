#!/usr/bin/env bash
# Runs a command with the shop server's stand-in listening on 127.0.0.1:443, then stops it.
# Usage, from the repo root: bash stubs/shop-server/run.sh <command...>
# Makes target/shop-server/: cert.pem and key.pem (self-signed for shop.example, made when missing),
# truststore.p12 (password changeit), hosts (shop.example -> 127.0.0.1), setup.log and server.log.
# Exits with the command's status.
set -euo pipefail
if [ $# -eq 0 ]; then
  echo "usage: bash stubs/shop-server/run.sh <command...>" >&2
  exit 2
fi
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
out=target/shop-server
mkdir -p "$out"

if [ ! -f "$out/cert.pem" ] || [ ! -f "$out/key.pem" ] || [ ! -f "$out/truststore.p12" ]; then
  rm -f "$out/cert.pem" "$out/key.pem" "$out/truststore.p12"
  if ! { openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=shop.example" \
           -addext "subjectAltName=DNS:shop.example,DNS:www.shop.example" -keyout "$out/key.pem" -out "$out/cert.pem" &&
         keytool -importcert -noprompt -storetype PKCS12 -alias shop.example -file "$out/cert.pem" \
           -keystore "$out/truststore.p12" -storepass changeit; } >"$out/setup.log" 2>&1; then
    echo "run.sh: making the certificate or trust store failed; see $out/setup.log" >&2
    exit 1
  fi
fi
echo "127.0.0.1 localhost shop.example www.shop.example" > "$out/hosts"

port_open() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if port_open; then
  echo "run.sh: 127.0.0.1:443 is already in use (an earlier server?); stop it first" >&2
  exit 1
fi

python3 "$here/server.py" "$out/cert.pem" "$out/key.pem" >"$out/server.log" 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true; wait "$server" 2>/dev/null || true' EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

for _ in $(seq 100); do
  if ! kill -0 "$server" 2>/dev/null; then
    echo "run.sh: the shop server stopped at start; see $out/server.log:" >&2
    cat "$out/server.log" >&2
    exit 1
  fi
  port_open && break
  sleep 0.2
done
if ! port_open; then
  echo "run.sh: the shop server did not listen on 127.0.0.1:443 within 20 s; see $out/server.log" >&2
  exit 1
fi

"$@"
