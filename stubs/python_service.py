"""Stand-in for the gateway's local python service. Not part of the gateway: it only lets the
gateway run and be tested on one machine. Python 3 standard library only.

    python3 stubs/python_service.py --port 8000

POST /commands/<id>/execute  takes what ExecuteCommandService posts
    {operation, execution_id, command_id, type, connection, command, metadata}
    and makes the HTTP call it describes: connection.base_url + command.path (+ command.query_params),
    command.method (GET by default), connection.headers and command.headers, command.body (an
    object or list is sent as JSON). Answers
    {status, status_code, output: {result, meta: {response_headers, execution_time_ms}}, error_message}.
POST /code/execute  {code, payload, execution_id}: runs the code's main(payload) and answers its
    result as JSON.
"""

import argparse
import json
import re
import time
import traceback
import urllib.error
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

COMMAND_PATH = re.compile(r"^/commands/[^/]+/execute$")


def call_described_api(request):
    connection = request.get("connection") or {}
    command = request.get("command") or {}
    url = str(connection.get("base_url", "")).rstrip("/") + "/" + str(command.get("path", "")).lstrip("/")
    if command.get("query_params"):
        url += ("&" if "?" in url else "?") + urllib.parse.urlencode(command["query_params"])
    headers = dict(connection.get("headers") or {})
    headers.update(command.get("headers") or {})
    body = command.get("body")
    if isinstance(body, (dict, list)):
        body = json.dumps(body)
        headers.setdefault("Content-Type", "application/json")
    data = body.encode("utf-8") if body is not None else None
    method = str(command.get("method") or "GET").upper()

    started = time.monotonic()
    status_code, response_headers, text, error_message = 0, {}, "", None
    try:
        with urllib.request.urlopen(urllib.request.Request(url, data=data, headers=headers, method=method),
                                    timeout=float(command.get("timeout") or 60)) as response:
            status_code, response_headers = response.status, dict(response.headers)
            text = response.read().decode("utf-8", "replace")
    except urllib.error.HTTPError as e:
        status_code, response_headers = e.code, dict(e.headers)
        text = e.read().decode("utf-8", "replace")
        error_message = "HTTP %d %s from %s %s" % (e.code, e.reason, method, url)
    except Exception as e:  # the URL could not be reached at all
        status_code, error_message = 502, "%s %s failed: %s" % (method, url, e)
    elapsed_ms = int((time.monotonic() - started) * 1000)

    try:
        result = json.loads(text) if text else {}
    except ValueError:
        result = text
    return {
        "status": "success" if error_message is None else "failed",
        "status_code": status_code,
        "output": {"result": result,
                   "meta": {"response_headers": response_headers, "execution_time_ms": elapsed_ms}},
        "error_message": error_message,
    }


def run_code(request):
    namespace = {"__name__": "custom_function"}
    exec(compile(request.get("code") or "", "<posted code>", "exec"), namespace)
    return namespace["main"](request.get("payload"))


class Handler(BaseHTTPRequestHandler):

    def do_POST(self):
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
            if COMMAND_PATH.match(self.path):
                self.answer(200, call_described_api(request))
            elif self.path == "/code/execute":
                self.answer(200, run_code(request))
            else:
                self.answer(404, {"error": "no such path"})
        except Exception as e:
            self.answer(500, {"error": str(e), "traceback": traceback.format_exc()})

    def answer(self, status, body):
        data = json.dumps(body, default=str).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the gateway's local python service")
    parser.add_argument("--port", type=int, default=8000)
    port = parser.parse_args().port
    print("[stand-in] python service on http://127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
