// Stand-in for the servers the app talks to, answering on this machine: tv.example (lesson API and
// socket.io signaling), youtube.googleapis.com and www.googleapis.com (YouTube Data API v3 live
// streams and broadcasts: older client libraries use the second name),
// graph.facebook.com (me, live videos) and api.twitch.tv (kraken channel). One HTTPS server, routed
// on the Host header; all state lives in memory. The PIXEM store is not answered here.
'use strict';
const https = require('https');
const fs = require('fs');
const zlib = require('zlib');
const crypto = require('crypto');
const { Server } = require('socket.io');

const rand = (n) => crypto.randomBytes(n).toString('hex');
const hash = (s) => crypto.createHash('sha256').update(s).digest('hex');
const host = (req) => String(req.headers.host || '').split(':')[0].toLowerCase();

function send(res, status, body) {
    res.writeHead(status, { 'Content-Type': 'application/json; charset=UTF-8' });
    res.end(JSON.stringify(body));
}

// Request body as an object: JSON or form fields, gzip-encoded or not (the Google client gzips).
function readBody(req) {
    return new Promise((resolve) => {
        const chunks = [];
        req.on('data', (c) => chunks.push(c));
        req.on('end', () => {
            let buf = Buffer.concat(chunks);
            try {
                if (/gzip/i.test(req.headers['content-encoding'] || '')) buf = zlib.gunzipSync(buf);
                const text = buf.toString('utf8').trim();
                if (!text) return resolve({});
                if (text.startsWith('{')) return resolve(JSON.parse(text));
                resolve(Object.fromEntries(new URLSearchParams(text)));
            } catch (e) {
                resolve({});
            }
        });
    });
}

// ---- tv.example lesson API ----
const users = [];   // {id,email,password,name,nickname,orders}
const tokens = {};  // token -> user
if (process.env.USERS_FILE) {
    for (const u of JSON.parse(fs.readFileSync(process.env.USERS_FILE, 'utf8'))) {
        users.push({ id: rand(8), email: u.email, password: u.password, name: u.name, nickname: u.nickname,
            orders: (u.orders || []).map((o) => ({ robot_id: o.robot_id })) });
    }
}
const publicUser = (u) => ({ id: u.id, name: u.name, nickname: u.nickname, orders: u.orders });
const bearer = (req) => (/^Bearer\s+(.+)$/i.exec(req.headers.authorization || '') || [])[1];
let io;

function signIn(res, user) {
    const token = rand(24);
    tokens[token] = user;
    send(res, 200, { token, user: publicUser(user) });
}

function lessonApi(req, res, path, body) {
    const me = tokens[bearer(req)];
    if (req.method === 'POST' && path === '/api/register') {
        if (!body.email || !body.password || !body.nickname) return send(res, 422, { error: 'Email, password and nickname are required' });
        if (users.some((u) => u.email === body.email)) return send(res, 409, { error: 'Email already registered' });
        if (users.some((u) => u.nickname === body.nickname)) return send(res, 409, { error: 'Nickname already taken' });
        const user = { id: rand(8), email: body.email, password: body.password, name: body.name || '', nickname: body.nickname, orders: [] };
        users.push(user);
        return signIn(res, user);
    }
    if (req.method === 'POST' && path === '/api/login') {
        const user = users.find((u) => u.email === body.email && u.password === body.password);
        return user ? signIn(res, user) : send(res, 401, { error: 'Invalid email or password' });
    }
    if (!me) return send(res, 401, { error: 'Unauthorized' });
    if (req.method === 'GET' && path === '/api/profile') return send(res, 200, { user: publicUser(me) });
    if (req.method === 'POST' && path === '/api/call') {
        const callee = users.find((u) => u.nickname === body.nickname);
        if (!callee) return send(res, 404, { error: 'No user with nickname ' + body.nickname });
        const call = { channel: rand(8), stun: 'stun:127.0.0.1:3478', turn: 'turn:127.0.0.1:3478', username: rand(4), password: rand(8) };
        // The callee's signaling sockets learn the channel to join.
        for (const s of io.of('/').sockets.values()) {
            if (s.data.nickname === callee.nickname) s.emit('call', { channel: call.channel, nickname: me.nickname });
        }
        return send(res, 200, call);
    }
    // Order codes are a purchase check: no code is accepted here.
    if (req.method === 'POST' && path === '/api/orders') return send(res, 400, { error: 'Invalid or already used code' });
    send(res, 404, { error: 'Not found' });
}

function signaling(socket) {
    socket.on('register', (d) => {
        socket.data.id = d && d.id;
        socket.data.nickname = d && d.nickname;
    });
    socket.on('join', (channel) => {
        socket.join(String(channel));
        socket.to(String(channel)).emit('joined', { id: socket.data.id, nickname: socket.data.nickname });
    });
    const others = () => [...socket.rooms].filter((r) => r !== socket.id);
    socket.on('message', (data) => {
        const rooms = others();
        if (rooms.length) socket.to(rooms).emit('message', data);
    });
    socket.on('endcall', () => {
        const rooms = others();
        if (rooms.length) socket.to(rooms).emit('endcall');
        rooms.forEach((r) => socket.leave(r));
    });
}

// ---- youtube.googleapis.com /youtube/v3 ----
const streams = {};     // id -> {owner, resource}
const broadcasts = {};  // id -> {owner, resource}
const NEXT = { ready: 'testing', testing: 'live', live: 'complete' };

function ytError(res, code, reason, message) {
    send(res, code, { error: { code, message, errors: [{ message, domain: 'youtube.liveBroadcast', reason }] } });
}

// A list parameter: the client sends it repeated (part=id&part=status) or comma-separated.
const all = (q, name) => q.getAll(name).join(',').split(',').map((v) => v.trim()).filter((v) => v);

// The resource with only the parts asked for, as the API answers.
function parts(resource, q) {
    const out = { kind: resource.kind, etag: resource.etag, id: resource.id };
    for (const p of all(q, 'part')) if (resource[p]) out[p] = resource[p];
    return out;
}

function list(res, store, kind, owner, q) {
    const ids = all(q, 'id');
    const items = Object.values(store).filter((e) => e.owner === owner && (!ids.length || ids.includes(e.resource.id)))
        .map((e) => parts(e.resource, q));
    send(res, 200, { kind, etag: rand(8), pageInfo: { totalResults: items.length, resultsPerPage: items.length }, items });
}

function youtube(req, res, path, q, body) {
    const owner = bearer(req);
    if (!owner) return send(res, 401, { error: { code: 401, message: 'Request is missing required authentication credential.',
        errors: [{ message: 'Login Required.', domain: 'global', reason: 'authError', location: 'Authorization', locationType: 'header' }] } });
    const now = new Date().toISOString();
    const channelId = 'UC' + hash(owner).slice(0, 22);
    if (path === '/youtube/v3/liveStreams' && req.method === 'POST') {
        const id = rand(12), key = [rand(2), rand(2), rand(2), rand(2)].join('-');
        const cdn = body.cdn || {};
        const resource = { kind: 'youtube#liveStream', etag: rand(8), id,
            snippet: Object.assign({ description: '' }, body.snippet, { channelId, publishedAt: now, isDefaultStream: false }),
            cdn: { ingestionType: cdn.ingestionType || 'rtmp', resolution: cdn.resolution, frameRate: cdn.frameRate,
                ingestionInfo: { streamName: key, ingestionAddress: 'rtmp://127.0.0.1/live2', backupIngestionAddress: 'rtmp://127.0.0.1/live2?backup=1' } },
            status: { streamStatus: 'ready', healthStatus: { status: 'noData' } },
            contentDetails: { isReusable: true } };
        streams[id] = { owner, resource };
        return send(res, 200, parts(resource, q));
    }
    if (path === '/youtube/v3/liveStreams' && req.method === 'GET') return list(res, streams, 'youtube#liveStreamListResponse', owner, q);
    if (path === '/youtube/v3/liveBroadcasts' && req.method === 'POST') {
        const id = rand(6);
        const resource = { kind: 'youtube#liveBroadcast', etag: rand(8), id,
            snippet: Object.assign({ description: '' }, body.snippet, { channelId, publishedAt: now, liveChatId: rand(12) }),
            status: Object.assign({ privacyStatus: 'private' }, body.status, { lifeCycleStatus: 'created', recordingStatus: 'notRecording' }),
            contentDetails: { enableMonitorStream: true } };
        broadcasts[id] = { owner, resource };
        return send(res, 200, parts(resource, q));
    }
    if (path === '/youtube/v3/liveBroadcasts' && req.method === 'GET') return list(res, broadcasts, 'youtube#liveBroadcastListResponse', owner, q);
    const b = broadcasts[q.get('id')];
    if (!b || b.owner !== owner) return ytError(res, 404, 'liveBroadcastNotFound', 'Broadcast not found');
    const r = b.resource;
    if (path === '/youtube/v3/liveBroadcasts/bind' && req.method === 'POST') {
        const s = streams[q.get('streamId')];
        if (!s || s.owner !== owner) return ytError(res, 404, 'liveStreamNotFound', 'Stream not found');
        r.contentDetails.boundStreamId = s.resource.id;
        if (r.status.lifeCycleStatus === 'created') r.status.lifeCycleStatus = 'ready';
        s.resource.status.streamStatus = 'active';
        s.resource.status.healthStatus.status = 'good';
        return send(res, 200, parts(r, q));
    }
    if (path === '/youtube/v3/liveBroadcasts/transition' && req.method === 'POST') {
        const to = q.get('broadcastStatus');
        if (NEXT[r.status.lifeCycleStatus] !== to) return ytError(res, 403, 'invalidTransition', 'Invalid transition from ' + r.status.lifeCycleStatus + ' to ' + to);
        r.status.lifeCycleStatus = to;
        if (to === 'live') r.snippet.actualStartTime = now;
        if (to === 'complete') r.snippet.actualEndTime = now;
        return send(res, 200, parts(r, q));
    }
    ytError(res, 404, 'notFound', 'Not found');
}

// ---- graph.facebook.com ----
const liveVideos = {};  // id -> {owner, status}

function facebook(req, res, path, q, body) {
    const params = Object.assign(Object.fromEntries(q), body);
    const token = params.access_token || (/^(?:OAuth|Bearer)\s+(.+)$/i.exec(req.headers.authorization || '') || [])[1];
    if (!token) return send(res, 400, { error: { message: 'An active access token must be used to query information about the current user.', type: 'OAuthException', code: 190 } });
    const userId = String(BigInt('0x' + hash(token).slice(0, 13)));
    path = path.replace(/^\/+(v\d+\.\d+\/)?/, '').replace(/\/+$/, '');
    if (req.method === 'GET' && path === 'me') return send(res, 200, { id: userId, name: 'Facebook user', email: 'user' + userId + '@facebook.example' });
    if (req.method === 'POST' && path === 'me/live_videos') {
        const id = String(BigInt('0x' + rand(6))), key = id + '?s_bl=1&s_sw=0&s_vt=api-s&a=' + rand(8);
        liveVideos[id] = { owner: userId, status: 'LIVE', privacy: params.privacy };
        return send(res, 200, { id, stream_url: 'rtmp://127.0.0.1:80/rtmp/' + key, secure_stream_url: 'rtmps://127.0.0.1:443/rtmp/' + key });
    }
    const v = liveVideos[path];
    if (req.method === 'POST' && v && v.owner === userId && String(params.end_live_video) === 'true') {
        v.status = 'VOD';
        return send(res, 200, { id: path });
    }
    send(res, 400, { error: { message: 'Unsupported ' + req.method + ' request.', type: 'GraphMethodException', code: 100 } });
}

// ---- api.twitch.tv ----
function twitch(req, res, path) {
    const token = (/^OAuth\s+(\S+)$/i.exec(req.headers.authorization || '') || [])[1];
    if (!token) return send(res, 401, { error: 'Unauthorized', status: 401, message: 'invalid oauth token' });
    if (req.method === 'GET' && path === '/kraken/channel') {
        const h = hash(token), name = 'twitch_' + h.slice(0, 8);
        return send(res, 200, { _id: String(parseInt(h.slice(0, 8), 16)), name, display_name: name, stream_key: 'live_' + parseInt(h.slice(8, 16), 16) + '_' + h.slice(16, 46) });
    }
    send(res, 404, { error: 'Not Found', status: 404, message: '' });
}

const routes = { 'tv.example': lessonApi, 'youtube.googleapis.com': youtube, 'www.googleapis.com': youtube, 'graph.facebook.com': facebook, 'api.twitch.tv': twitch };
const server = https.createServer({ key: fs.readFileSync(process.env.KEY_FILE), cert: fs.readFileSync(process.env.CERT_FILE) }, async (req, res) => {
    const url = new URL('https://localhost' + req.url);
    const route = routes[host(req)];
    if (!route) { res.writeHead(421); return res.end(); }
    const body = await readBody(req);
    console.log(host(req), req.method, url.pathname);
    try {
        if (route === lessonApi) route(req, res, url.pathname, body);
        else route(req, res, url.pathname, url.searchParams, body);
    } catch (e) {
        console.log(e);
        send(res, 500, { error: String(e) });
    }
});
io = new Server(server, { allowRequest: (req, cb) => cb(null, host(req) === 'tv.example') });
io.on('connection', signaling);
server.listen(Number(process.env.PORT || 443), process.env.ADDRESS || '127.0.0.1', () => console.log('listening on', server.address().port));
