#!/usr/bin/env python3
"""Stand-in for the Anthropic Messages API on 127.0.0.1 (port from the first argument, 8089 by
default): POST .../messages answers in the message shape with the analysis of llm_stub; a request
without an x-api-key header is refused. Point LayerProofAuditor at it with
CLAUDE_BASE_URL=http://127.0.0.1:8089/v1/."""
import json, sys, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from llm_stub import answer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if not self.path.rstrip("/").endswith("/messages"):
            return self.reply(404, {"type": "error", "error": {"type": "not_found_error", "message": self.path}})
        if not self.headers.get("x-api-key"):
            return self.reply(401, {"type": "error", "error": {"type": "authentication_error", "message": "x-api-key header is required"}})
        prompt = ""
        for message in body.get("messages", []):
            content = message.get("content")
            if isinstance(content, str):
                prompt += content
            else:
                prompt += "".join(part.get("text", "") for part in content or [])
        text = answer(prompt)
        self.reply(200, {
            "id": "msg_" + uuid.uuid4().hex, "type": "message", "role": "assistant", "model": body.get("model", ""),
            "content": [{"type": "text", "text": text}], "stop_reason": "end_turn", "stop_sequence": None,
            "usage": {"input_tokens": len(prompt.split()), "output_tokens": len(text.split())},
        })

    def reply(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8089), Handler).serve_forever()
