/*
 * Holds a fixed list of schema table names in a singleton object that is initialized once, on
 * first access, and exposed as a read-only set so callers can check names against it.
 */
package com.altatix.query.optimizer.report

/**
 * Set of schema table names known to the optimizer report.
 */
public object OptimizerReportTables {

  /**
   * setOf iterates in insertion order, which is alphabetical here, and collapses any repeated name
   * to one entry. Lookups are case-sensitive exact matches, so "Users" would not match "users".
   */
  public val all: Set<String> = setOf(
    "admin_batch_jobs",
    "app_settings",
    "beta_users",
    "counters",
    "domain_whitelist",
    "email_whitelist",
    "feedback_submission",
    "icon_assets",
    "integration_credentials",
    "licenses",
    "live_objects",
    "media_files",
    "media_shards",
    "media_sources",
    "memory_chunks",
    "notifications",
    "payment_transactions",
    "presentation_templates",
    "products",
    "project_integration_configs",
    "project_types",
    "project_votes",
    "projects",
    "promo_code_redemptions",
    "promo_codes",
    "public_api_keys",
    "quota_live_objects",
    "quota_reservations",
    "referral_codes",
    "referral_invitations",
    "referrals",
    "refresh_tokens",
    "rejected_users",
    "stock_images",
    "stripe_customers",
    "structure_nodes",
    "system_jobs",
    "themes",
    "tone_presets",
    "user_notification_type",
    "user_onboarding_emails",
    "user_preferences",
    "user_products",
    "user_use_cases",
    "users",
    "waitlist_entries",
    "webhook",
    "webhook_delivery",
    "workspaces",
  )
}
