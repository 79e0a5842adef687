#!/usr/bin/env python3
# Test stand-in for Microsoft SQL Server, not a product: a TDS server for the real JDBC driver, on 127.0.0.1
# and ::1, that answers prelogin (TLS if asked), a login to one account and `SELECT <integer>`. Prints its port.
import argparse, contextlib, re, socket, ssl, struct, subprocess, tempfile, threading

opts = argparse.ArgumentParser()
for name in ('port', 'user', 'password', 'database'):
    opts.add_argument('--' + name, required=True)
opts = opts.parse_args()


def us(text, size='<H'):  # a string with its character count in front
    return struct.pack(size, len(text)) + text.encode('utf-16-le')


def error(number, severity, text):
    body = struct.pack('<iBB', number, 1, severity) + us(text) + us('', 'B') * 2 + struct.pack('<i', 1)
    return b'\xaa' + struct.pack('<H', len(body)) + body


def done(status, rows=0):
    return b'\xfd' + struct.pack('<HHQ', status, 0, rows)


class Session:
    def __init__(self, sock):
        self.sock, self.tls, self.data = sock, None, b''

    def receive(self):
        chunk = self.sock.recv(65536)
        if not chunk:
            raise EOFError
        return chunk

    def read(self, n):
        while len(self.data) < n:
            try:
                self.data += self.tls.read(65536) if self.tls else self.receive()
            except ssl.SSLWantReadError:
                self.incoming.write(self.receive())
        part, self.data = self.data[:n], self.data[n:]
        return part

    def message(self):  # the payload of one TDS message, from its packets
        payload, status = b'', 0
        while not status & 1:
            status, length = struct.unpack('>xBH4x', self.read(8))
            payload += self.read(length - 8)
        return payload

    def send(self, kind, payload):
        packet = struct.pack('>BBHHBx', kind, 1, len(payload) + 8, 0, 1) + payload
        if self.tls:
            self.tls.write(packet)
            packet = self.outgoing.read()
        self.sock.sendall(packet)

    def start_tls(self):  # handshake flights travel inside TDS prelogin messages
        self.incoming, self.outgoing = ssl.MemoryBIO(), ssl.MemoryBIO()
        tls = context.wrap_bio(self.incoming, self.outgoing, server_side=True)
        while True:
            try:
                tls.do_handshake()
                break
            except ssl.SSLWantReadError:
                if self.outgoing.pending:
                    self.send(0x12, self.outgoing.read())
                self.incoming.write(self.message())
        self.send(0x12, self.outgoing.read())
        self.tls = tls

    def prelogin(self, payload):
        i, encrypt = 0, False
        while payload[i] != 0xFF:  # option table: token, offset, length
            token, offset = struct.unpack_from('>BH', payload, i)
            if token == 1:
                encrypt = payload[offset] in (1, 3)  # ENCRYPT_ON, ENCRYPT_REQ
            i += 5
        self.send(4, b'\x00\x00\x0b\x00\x06\x01\x00\x11\x00\x01\xff' + bytes([15, 0, 0, 0, 0, 0, 1 if encrypt else 2]))
        if encrypt:
            self.start_tls()

    def login(self, payload):
        user, password, database = (payload[o:o + 2 * n] for o, n in
                                    (struct.unpack_from('<HH', payload, at) for at in (40, 44, 68)))
        password = bytes(((b ^ 0xA5) >> 4 | (b ^ 0xA5) << 4) & 0xFF for b in password)
        user, password, database = (s.decode('utf-16-le') for s in (user, password, database))
        failed = error(18456, 14, "Login failed for user '%s'." % user)
        if (user, password) != (opts.user, opts.password):
            self.send(4, failed + done(2))
        elif database and database != opts.database:
            self.send(4, error(4060, 11, 'Cannot open database "%s" requested by the login. The login failed.'
                               % database) + failed + done(2))
        else:
            ack = b'\x01\x74\x00\x00\x04' + us('stub', 'B') + bytes([15, 0, 0, 0])
            self.send(4, b'\xad' + struct.pack('<H', len(ack)) + ack + done(0))
            return True

    def batch(self, payload):
        query = payload[struct.unpack_from('<I', payload)[0]:].decode('utf-16-le')
        value = re.fullmatch(r'\s*select\s+([-+]?\d{1,9})\s*;?\s*', query, re.I)
        if not value:
            return self.send(4, error(102, 15, "Incorrect syntax near '%s'." % query.strip()) + done(2))
        columns = b'\x81' + struct.pack('<HIH', 1, 0, 0) + b'\x38' + us('', 'B')
        self.send(4, columns + b'\xd1' + struct.pack('<i', int(value[1])) + done(0x10, 1))

    def serve(self):
        with self.sock, contextlib.suppress(EOFError, OSError):  # the client has gone
            self.prelogin(self.message())
            if self.login(self.message()):
                while True:
                    self.batch(self.message())


def accept(server):
    while True:
        threading.Thread(target=Session(server.accept()[0]).serve, daemon=True).start()


folder = tempfile.mkdtemp()
subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-subj', '/CN=localhost', '-keyout',
                folder + '/key.pem', '-out', folder + '/cert.pem'], check=True, capture_output=True)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.maximum_version = ssl.TLSVersion.TLSv1_2  # with TLS 1.3 the driver and this server both wait forever
context.load_cert_chain(folder + '/cert.pem', folder + '/key.pem')
servers = [socket.create_server(('::1', int(opts.port)), family=socket.AF_INET6)]
servers.append(socket.create_server(('127.0.0.1', servers[0].getsockname()[1])))
print(servers[1].getsockname()[1], flush=True)
threading.Thread(target=accept, args=(servers[0],), daemon=True).start()
accept(servers[1])
