-- The project's own columns and tables (extensions of the host's schema).
ALTER TABLE YFS_INBOX ADD COLUMN IF NOT EXISTS EXTN_ADDR_TRANS_REPORT VARCHAR(40);
