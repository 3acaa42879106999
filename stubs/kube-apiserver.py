#!/usr/bin/env python3
# A stand-in for the Kubernetes API server, to run this library outside a cluster.
# Usage: python3 stubs/kube-apiserver.py PORT DIR
# Like Kubernetes for a pod, it writes ca.crt (a new self-signed certificate for 127.0.0.1 and
# localhost) and, when there is none, a token under the service account folder. It serves
# GET /api/v1/namespaces/NS/configmaps/NAME over HTTPS from the files in DIR/NS/NAME/.
import hashlib
import http.server
import json
import os
import re
import secrets
import ssl
import subprocess
import sys
import tempfile

ACCOUNT = "/var/run/secrets/kubernetes.io/serviceaccount"
PATH = re.compile(r"/api/v1/namespaces/([^/]+)/configmaps/([^/]+)")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        match = PATH.fullmatch(self.path)
        if not match:
            return self.reply(404, {"message": "not found"})
        with open(os.path.join(ACCOUNT, "token")) as f:
            if self.headers.get("Authorization") != "Bearer " + f.read():
                return self.reply(401, {"message": "Unauthorized"})
        namespace, name = match.groups()
        folder = os.path.join(sys.argv[2], namespace, name)
        if not os.path.isdir(folder):
            return self.reply(404, {"message": f'configmaps "{name}" not found'})
        data = {}
        for entry in sorted(os.scandir(folder), key=lambda e: e.name):
            if entry.is_file():
                with open(entry.path) as f:
                    data[entry.name] = f.read()
        # The version is a hash of the data, so it changes whenever a file does.
        version = hashlib.sha1(json.dumps(data).encode()).hexdigest()[:12]
        metadata = {"name": name, "namespace": namespace, "resourceVersion": version}
        self.reply(200, {"metadata": metadata, "data": data})

    def reply(self, code, body):
        self.send_response(code)
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())


def main():
    os.makedirs(ACCOUNT, exist_ok=True)
    certificate = os.path.join(ACCOUNT, "ca.crt")
    key = os.path.join(tempfile.mkdtemp(), "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key,
                    "-out", certificate, "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost"],
                   check=True, capture_output=True)
    token = os.path.join(ACCOUNT, "token")
    if not os.path.exists(token):
        with open(token, "w") as f:
            f.write(secrets.token_hex(16))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(certificate, key)
    server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


main()
