#!/usr/bin/env python3
"""Stand-in for the app's own API server, which cannot be had.

Serves the endpoints the app calls on 127.0.0.1, building every answer from the data file
(read again on each request) and the files in media/ beside this script. In the data file a
media item is {"photo": NAME} or {"video": NAME, "preview": NAME}, NAME being a file in media/.
Usage: python3 server.py --port N [--data FILE]; prints the port it listens on first.
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
MEDIA = os.path.join(HERE, 'media')
TYPES = {'.png': 'image/png', '.mp4': 'video/mp4', '.m4a': 'audio/mp4',
         '.mpd': 'application/dash+xml'}
MPD = ('<?xml version="1.0"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static"><Period>'
       '<AdaptationSet mimeType="video/mp4"><Representation id="video"><BaseURL>{}</BaseURL>'
       '</Representation></AdaptationSet><AdaptationSet mimeType="audio/mp4">'
       '<Representation id="audio"><BaseURL>{}</BaseURL></Representation></AdaptationSet>'
       '</Period></MPD>')


class Handler(BaseHTTPRequestHandler):
    def url(self, name):
        host = self.headers['Host'] or '127.0.0.1:%d' % self.server.server_address[1]
        return 'http://%s/media/%s' % (host, name)

    def story(self, item):
        if 'video' in item:
            return {'type': 'video', 'src': self.url(item['video']),
                    'preview': self.url(item['preview'])}
        return {'type': 'image', 'src': self.url(item['photo'])}

    def media(self, item):
        if 'video' in item:
            preview = {'url': self.url(item['preview'])}
            return {'mediaType': 2, 'images': [preview, preview],
                    'videos': [{'url': self.url(item['video'])}]}
        image = {'url': self.url(item['photo'])}
        return {'mediaType': 1, 'images': [image, image]}

    def user(self, a):
        return {'username': a['username'], 'fullName': a['fullName'],
                'isPrivate': a['isPrivate'], 'profilePicUrl': self.url(a['picture']),
                'isVerified': a['isVerified'], 'byline': a['followers'] + ' followers'}

    def post(self, a, p):
        items = p['items']
        answer = self.media(items[0])
        answer.update(caption=p['caption'], likeCount=p['likes'],
                      user={'username': a['username'], 'full_name': a['fullName'],
                            'profile_pic_url': self.url(a['picture'])},
                      carouselMedia=[self.media(i) for i in items] if len(items) > 1 else [])
        return answer

    def answer(self, path, q, accounts):
        a = next((a for a in accounts if a['username'] == q.get('user', '')), {})
        if path == '/api/search':
            text = q.get('query', '').lower()
            return [self.user(a) for a in accounts
                    if text in a['username'].lower() or text in a['fullName'].lower()]
        if path == '/api/userinfo':
            return {'mediaCount': len(a.get('posts', [])), 'followingCount': a.get('following', 0)}
        if path == '/api/stories':
            return {'stories': [self.story(s) for s in a.get('stories', [])]}
        if path == '/api/broadcast':
            if 'live' in a:
                live = a['live']
                return {'broadcast': {'dash_playback_url': self.url(live['stream']),
                                      'cover_frame_url': self.url(live['cover']),
                                      'viewer_count': live['viewers']}}
            return {'broadcasts': [{'cover_frame_url': self.url(b['cover']),
                                    'dash_manifest': MPD.format(self.url(b['video']),
                                                                self.url(b['audio']))}
                                   for b in a.get('broadcasts', [])]}
        if path == '/api/highlights':
            return {'highlights': [{'title': h['title'],
                                    'cover': {'cropped_image_version': {'url': self.url(h['cover'])}},
                                    'items': [self.story(s) for s in h['items']]}
                                   for h in a.get('highlights', [])]}
        if path == '/api/feed':
            return [self.post(a, p) for p in a.get('posts', [])]
        return None

    def send(self, body, kind, code=200):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        parts = urlsplit(self.path)
        path = parts.path.rstrip('/')
        if path.startswith('/media/'):
            name = os.path.basename(path)
            file = os.path.join(MEDIA, name)
            if os.path.isfile(file):
                with open(file, 'rb') as f:
                    body = f.read()
                return self.send(body, TYPES.get(os.path.splitext(name)[1],
                                                 'application/octet-stream'))
        else:
            q = {k: v[0] for k, v in parse_qs(parts.query).items()}
            with open(self.server.data, encoding='utf-8') as f:
                accounts = json.load(f)['accounts']
            result = self.answer(path, q, accounts)
            if result is not None:
                return self.send(json.dumps(result).encode(), 'application/json; charset=utf-8')
        self.send(b'not found', 'text/plain', 404)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=8080)
    parser.add_argument('--data', default=os.path.join(HERE, 'data.json'))
    args = parser.parse_args()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.data = args.data
    print(server.server_address[1], flush=True)
    server.serve_forever()
