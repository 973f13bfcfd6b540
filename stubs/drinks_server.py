#!/usr/bin/env python3
"""Stand-in for the drinks server, for runs and tests of the local admin screen.

The real server can't be had here. This one serves HTTPS on localhost with only the three
calls the app makes: POST /api/auth/login, POST /api/admin/local-app/upload and
GET /api/admin/local-app/state. Its certificate is the self-signed localhost.p12 beside it.

    python3 stubs/drinks_server.py ADMIN PASSWORD PORT [STATE.json]

PORT 0 picks a free port. The first line printed is the address it serves on.
"""
import hmac
import json
import os
import secrets
import ssl
import subprocess
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
KEYSTORE_PASSWORD = 'getraenkeliste'
LISTS = ('comrades', 'beverages', 'entries')


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, cookie=None):
        data = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        if cookie:
            self.send_header('Set-Cookie', f'session={cookie}; Path=/; HttpOnly; Secure')
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        try:
            length = int(self.headers.get('Content-Length') or 0)
            return json.loads(self.rfile.read(length) or b'{}')
        except ValueError:
            return {}

    def signed_in(self):
        for part in (self.headers.get('Cookie') or '').split(';'):
            name, _, value = part.strip().partition('=')
            if name == 'session' and value in self.server.sessions:
                return True
        self.answer(401, {'message': 'Anmeldung erforderlich.'})
        return False

    def do_POST(self):
        request = self.body()
        if self.path == '/api/auth/login':
            name_ok = hmac.compare_digest(str(request.get('username', '')), self.server.admin)
            password_ok = hmac.compare_digest(str(request.get('password', '')),
                                              self.server.password)
            if not (name_ok and password_ok):
                return self.answer(401, {'message': 'Benutzername oder Passwort ist falsch.'})
            token = secrets.token_hex(16)
            self.server.sessions.add(token)
            return self.answer(200, {'username': self.server.admin}, cookie=token)
        if self.path == '/api/admin/local-app/upload':
            if not self.signed_in():
                return None
            if str(request.get('confirmation', '')).strip().upper() != 'HOCHLADEN':
                return self.answer(400, {'message': 'Zur Bestätigung bitte HOCHLADEN eingeben.'})
            state = request.get('state')
            if not isinstance(state, dict) or not all(
                    isinstance(state.get(name), list) for name in LISTS):
                return self.answer(400, {'message': 'Die gesendeten Daten sind unvollständig.'})
            self.server.state = {name: state[name] for name in LISTS}
            return self.answer(200, {name: len(state[name]) for name in LISTS})
        return self.answer(404, {'message': 'Nicht gefunden.'})

    def do_GET(self):
        if self.path != '/api/admin/local-app/state':
            return self.answer(404, {'message': 'Nicht gefunden.'})
        if self.signed_in():
            self.answer(200, self.server.state)
        return None

    def log_message(self, format, *args):
        pass


def tls_context():
    # Python's ssl reads PEM only, so the keystore is turned into a temporary PEM file.
    with tempfile.TemporaryDirectory() as folder:
        pem = os.path.join(folder, 'localhost.pem')
        subprocess.run(['openssl', 'pkcs12', '-in', os.path.join(HERE, 'localhost.p12'),
                        '-passin', 'pass:' + KEYSTORE_PASSWORD, '-nodes', '-out', pem],
                       check=True, capture_output=True)
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(pem)
        return context


def main():
    if len(sys.argv) not in (4, 5):
        sys.exit(__doc__)
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[3])), Handler)
    server.admin, server.password = sys.argv[1], sys.argv[2]
    server.sessions = set()
    server.state = {name: [] for name in LISTS}
    if len(sys.argv) == 5:
        with open(sys.argv[4], encoding='utf-8') as file:
            start = json.load(file)
        server.state = {name: list(start.get(name, [])) for name in LISTS}
    server.socket = tls_context().wrap_socket(server.socket, server_side=True)
    print(f'https://localhost:{server.server_address[1]}', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
