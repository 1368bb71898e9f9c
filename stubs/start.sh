#!/usr/bin/env bash
# Starts the stand-in SMS cloud (sms-cloud.py) on 127.0.0.1:443, replacing any that is running.
# Usage: stubs/start.sh KEY_ID. Makes in stubs/run/ (git-ignored) a self-signed certificate for
# both SMS hosts, a Java trust store holding it and a hosts file; point a JVM at them with
#   -Djdk.net.hosts.file=stubs/run/hosts -Djavax.net.ssl.trustStore=stubs/run/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
key_id=${1:?usage: stubs/start.sh KEY_ID}
cd "$(dirname "$0")"
mkdir -p run
if [ ! -f run/truststore.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=sms-cloud-stub \
        -addext "subjectAltName=DNS:dysmsapi.aliyuncs.com,DNS:sms.tencentcloudapi.com" \
        -keyout run/key.pem -out run/cert.pem 2>/dev/null
    keytool -importcert -noprompt -alias sms-cloud -file run/cert.pem -storetype PKCS12 \
        -keystore run/truststore.p12 -storepass changeit >/dev/null 2>&1
fi
echo "127.0.0.1 localhost dysmsapi.aliyuncs.com sms.tencentcloudapi.com" > run/hosts
pkill -f 'sms-cloud\.py' || true
while pgrep -f 'sms-cloud\.py' >/dev/null; do sleep 0.1; done
nohup python3 sms-cloud.py "$key_id" run/cert.pem run/key.pem > run/sms-cloud.log 2>&1 &
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && exit 0
    sleep 0.1
done
echo "the stand-in SMS cloud did not start; see stubs/run/sms-cloud.log" >&2
exit 1
