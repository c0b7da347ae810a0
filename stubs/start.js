// Stand-ins on this machine for the servers the SDK talks to, for runs and tests only:
// a plain stand-in for the sign-in server that Activation calls, DynamoDB (dynalite) with the
// tables that settings.json names, and Kinesis (kinesalite) with its stream. Data stay in memory.
// Prints one "ready" line when all are up; SIGTERM or SIGINT stops them.
'use strict'
const http = require('http')
const crypto = require('crypto')
const dynalite = require('dynalite')
const kinesalite = require('kinesalite')
const settings = require('./settings.json')

const host = settings.host

function answer(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json;charset=UTF-8' })
  res.end(JSON.stringify(body))
}

// Checks what Activation.activateSub sends and answers what Activation.parseJsonObject reads.
function authenticate(req, res, text) {
  let body
  try { body = JSON.parse(text) } catch (e) { return answer(res, 400, { error: 'malformed body' }) }
  const user = body && body.user
  const id = user && user.identifier
  if (!body || typeof body.request_token !== 'string' || typeof body.signature !== 'string' ||
      typeof body.timestamp !== 'string' || typeof body.version !== 'string' ||
      !user || typeof user !== 'object' || (id !== null && typeof id !== 'string')) {
    return answer(res, 400, { error: 'malformed body' })
  }
  if (body.request_token !== settings.request_token) return answer(res, 401, { error: 'unknown request token' })
  // The client signs the URL it posted to, with the query made of the body's values.
  const signed = 'http://' + req.headers.host + req.url.split('?')[0] + '?request_token=' + body.request_token +
    '&uuid=' + (id || '') + '&timestamp=' + body.timestamp + '&version=' + body.version
  const expected = crypto.createHmac('sha1', settings.secret_token).update(signed).digest('base64')
  if (body.signature !== expected) return answer(res, 401, { error: 'wrong signature' })

  // A device without an identifier gets a new one; a device that has one gets the same one back.
  const identifier = id || crypto.randomUUID()
  const now = Date.now()
  const aws = settings.aws
  answer(res, 200, {
    version: '1.0',
    access_token: { value: crypto.randomBytes(16).toString('hex'), created_at: Math.floor(now / 1000) },
    user: { identifier },
    aws: {
      access_key_id: aws.access_key_id,
      secret_access_key: aws.secret_access_key,
      session_token: aws.session_token,
      expired_at: new Date(now + aws.valid_hours * 3600000).toISOString(),
      dynamo: { control: settings.dynamo.control },
      kinesis: { stream: settings.kinesis.stream, hash: settings.kinesis.hash }
    }
  })
}

const authServer = http.createServer((req, res) => {
  let text = ''
  req.setEncoding('utf8')
  req.on('data', (chunk) => { text += chunk })
  req.on('end', () => {
    if (req.method === 'POST' && req.url.split('?')[0] === '/api/authenticate') authenticate(req, res, text)
    else answer(res, 404, { error: 'not found' })
  })
})

// One JSON-protocol call to dynalite or kinesalite, which check the Authorization header's form only.
function call(port, target, contentType, body) {
  return new Promise((resolve, reject) => {
    const data = JSON.stringify(body)
    const req = http.request({
      host, port, method: 'POST', path: '/',
      headers: {
        'Content-Type': contentType, 'X-Amz-Target': target, 'X-Amz-Date': new Date().toISOString(),
        Authorization: 'AWS4-HMAC-SHA256 Credential=' + settings.aws.access_key_id +
          '/20000101/ap-northeast-1/local/aws4_request, SignedHeaders=host, Signature=0',
        'Content-Length': Buffer.byteLength(data)
      }
    }, (res) => {
      let text = ''
      res.on('data', (chunk) => { text += chunk })
      res.on('end', () => res.statusCode === 200 ? resolve(text ? JSON.parse(text) : {})
        : reject(new Error(target + ': ' + res.statusCode + ' ' + text)))
    })
    req.on('error', reject)
    req.end(data)
  })
}

const dynamo = (action, body) => call(settings.ports.dynamodb, 'DynamoDB_20120810.' + action, 'application/x-amz-json-1.0', body)
const kinesis = (action, body) => call(settings.ports.kinesis, 'Kinesis_20131202.' + action, 'application/x-amz-json-1.1', body)

// A table keyed by a string hash key and a string range key, as DynamoDbAccess queries both.
function createTable(name, hashKey, rangeKey) {
  return dynamo('CreateTable', {
    TableName: name,
    AttributeDefinitions: [{ AttributeName: hashKey, AttributeType: 'S' }, { AttributeName: rangeKey, AttributeType: 'S' }],
    KeySchema: [{ AttributeName: hashKey, KeyType: 'HASH' }, { AttributeName: rangeKey, KeyType: 'RANGE' }],
    ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 }
  })
}

async function waitFor(check) {
  while (!(await check())) await new Promise((resolve) => setTimeout(resolve, 100))
}

const listen = (server, port) => new Promise((resolve, reject) => {
  server.once('error', reject)
  server.listen(port, host, resolve)
})

const servers = [authServer, dynalite({ createTableMs: 50 }), kinesalite({ createStreamMs: 50 })]

async function main() {
  await Promise.all([listen(servers[0], settings.ports.auth), listen(servers[1], settings.ports.dynamodb),
    listen(servers[2], settings.ports.kinesis)])
  const control = settings.dynamo.control
  const events = settings.dynamo.events
  await createTable(control.table_name, control.hash_key.column_name, control.secondary_key.column_name)
  await createTable(events.table_name, events.hash_key_name, events.secondary_key_name)
  await kinesis('CreateStream', { StreamName: settings.kinesis.stream, ShardCount: settings.kinesis.shards })
  await waitFor(async () => (await kinesis('DescribeStream', { StreamName: settings.kinesis.stream }))
    .StreamDescription.StreamStatus === 'ACTIVE')
  for (const name of [control.table_name, events.table_name]) {
    await waitFor(async () => (await dynamo('DescribeTable', { TableName: name })).Table.TableStatus === 'ACTIVE')
  }
  console.log('ready: sign-in http://' + host + ':' + settings.ports.auth + '/api/, dynamodb http://' + host + ':' +
    settings.ports.dynamodb + ', kinesis http://' + host + ':' + settings.ports.kinesis)
}

function stop() {
  let open = servers.length
  for (const server of servers) {
    server.close(() => { if (--open === 0) process.exit(0) })
    server.closeAllConnections()
  }
  setTimeout(() => process.exit(0), 2000).unref()
}

process.on('SIGTERM', stop)
process.on('SIGINT', stop)
main().catch((e) => {
  console.error(e)
  process.exit(1)
})
