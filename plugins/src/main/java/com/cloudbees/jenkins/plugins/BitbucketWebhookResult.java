package com.cloudbees.jenkins.plugins;

/**
 * Bitbucket Webhook result types
 */
enum BitbucketWebhookResult {
    /**
     * Order fixes ordinal() and compareTo(), so reordering changes both.
     */
    TRIGGERED,
    NO_MATCH,
    INVALID_SIGNATURE,
    IGNORED,
}
