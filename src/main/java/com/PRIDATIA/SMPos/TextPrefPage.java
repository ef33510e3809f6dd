package com.PRIDATIA.SMPos;

/**
 * Sync worker of server type 1 ("PosServer", host serverIp, port serverPort on the server
 * settings page), which AppContext.refreshUi picks for that type. The exchange with such a
 * server is not in this tree (no request, reply or file format of it is anywhere), so this
 * worker has only the hooks of TaskStages, the default worker of type 0, and syncs nothing.
 */
final class TextPrefPage extends TaskStages {
}
