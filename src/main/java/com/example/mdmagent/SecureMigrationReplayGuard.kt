/*
 * Checks a verified candidate's nonce against a text journal of "nonce:expiry" lines and returns
 * the verdict with a rewritten journal. Expired entries are pruned, and only the returned journal
 * records an accepted nonce.
 */
package com.example.mdmagent

object SecureMigrationReplayGuard {
    private val noncePattern = Regex("[0-9a-f]{32}")
    private const val MAX_SEEN = 128

    data class Decision(val accepted: Boolean, val updatedJournal: String, val reason: String)

    fun checkAndStage(journal: String, candidate: SecureMigrationVerifier.VerifiedCandidate, nowSeconds: Long): Decision {
        /**
         * The nonce must be exactly 32 lowercase hex characters; an expiry equal to nowSeconds
         * still passes.
         */
        if (!candidate.nonce.matches(noncePattern) || candidate.expiresAt < nowSeconds) return Decision(false, journal, "INVALID_NONCE_OR_EXPIRY")
        val entries = LinkedHashMap<String, Long>()
        journal.lineSequence().filter { it.isNotBlank() }.forEach { line ->
            val parts = line.split(':')
            // One malformed line rejects the whole call with the journal unchanged.
            if (parts.size != 2 || !parts[0].matches(noncePattern)) return Decision(false, journal, "CORRUPT_REPLAY_JOURNAL")
            val expires = parts[1].toLongOrNull() ?: return Decision(false, journal, "CORRUPT_REPLAY_JOURNAL")
            // Expired entries are dropped, so they don't count toward MAX_SEEN.
            if (expires >= nowSeconds) entries[parts[0]] = expires
        }
        if (entries.containsKey(candidate.nonce)) return Decision(false, journal, "REPLAY")
        /**
         * Counted after pruning, so 128 live entries block any new nonce.
         */
        if (entries.size >= MAX_SEEN) return Decision(false, journal, "REPLAY_JOURNAL_FULL")
        entries[candidate.nonce] = candidate.expiresAt
        return Decision(true, entries.entries.joinToString("\n") { "${it.key}:${it.value}" }, "ACCEPTED")
    }
}
