#!/usr/bin/env python3
"""Stand-in for the Aliyun (dysmsapi.aliyuncs.com) and Tencent Cloud (sms.tencentcloudapi.com)
SMS APIs, which can't be reached here. It takes their SendSms calls over HTTPS on 127.0.0.1:443,
accepts only the key id it was started with, prints the message it would deliver and answers as
those services do. Nothing is delivered. Usage: sms-cloud.py KEY_ID CERT KEY"""
import json
import re
import ssl
import sys
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

KEY_ID, CERT, KEY = sys.argv[1:4]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.read_body()
        auth = self.headers.get("Authorization", "")
        if self.headers.get("Host", "").startswith("dysmsapi.aliyuncs.com"):
            self.aliyun({k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()}, auth)
        else:
            self.tencent(json.loads(body or b"{}"), auth)

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = b""
        while size := int(self.rfile.readline().split(b";")[0], 16):
            body += self.rfile.read(size)
            self.rfile.readline()
        while self.rfile.readline().strip():
            pass
        return body

    def aliyun(self, query, auth):
        credential = re.search(r"Credential=([^,]+)", auth)
        missing = [p for p in ("PhoneNumbers", "SignName", "TemplateCode") if not query.get(p)]
        if credential is None or credential.group(1) != KEY_ID:
            self.answer(404, {"Code": "InvalidAccessKeyId.NotFound",
                              "Message": "Specified access key is not found."})
        elif missing:
            self.answer(400, {"Code": "Missing" + missing[0],
                              "Message": missing[0] + " is mandatory for this action."})
        else:
            self.deliver("aliyun", query["PhoneNumbers"], query["SignName"],
                         query["TemplateCode"], query.get("TemplateParam"))
            self.answer(200, {"Code": "OK", "Message": "OK", "BizId": uuid.uuid4().hex})

    def tencent(self, params, auth):
        credential = re.search(r"Credential=([^/,]+)/", auth)
        missing = [p for p in ("PhoneNumberSet", "SmsSdkAppId", "TemplateId") if not params.get(p)]
        if credential is None or credential.group(1) != KEY_ID:
            error = {"Code": "AuthFailure.SecretIdNotFound", "Message": "The SecretId is not found."}
        elif missing:
            error = {"Code": "MissingParameter", "Message": "The request is missing " + missing[0]}
        else:
            self.deliver("tencent", ",".join(params["PhoneNumberSet"]), params.get("SignName"),
                         params["TemplateId"], params.get("TemplateParamSet"))
            statuses = [{"SerialNo": uuid.uuid4().hex, "PhoneNumber": phone, "Fee": 1,
                         "SessionContext": "", "Code": "Ok", "Message": "send success",
                         "IsoCode": "CN"} for phone in params["PhoneNumberSet"]]
            return self.answer(200, {"Response": {"SendStatusSet": statuses,
                                                  "RequestId": str(uuid.uuid4())}})
        self.answer(200, {"Response": {"Error": error, "RequestId": str(uuid.uuid4())}})

    def deliver(self, provider, phone, sign, template, params):
        print(f"{provider}: to {phone}, sign {sign}, template {template}, parameters {params}",
              flush=True)

    def answer(self, status, reply):
        if "Response" not in reply:
            reply["RequestId"] = str(uuid.uuid4())
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(CERT, KEY)
server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
