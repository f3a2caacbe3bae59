-- The seven system tables of the server (MariaDB). Every statement is idempotent, so the file may
-- be loaded into an existing database again.
CREATE TABLE IF NOT EXISTS __schema__ (
  schema_id varchar(255) NOT NULL,
  internal_schema_id bigint NOT NULL,
  target_namespace varchar(255),
  schema_definition longtext,
  timestamp timestamp DEFAULT CURRENT_TIMESTAMP,
  deleted boolean NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS __element__ (
  element_namespace varchar(255),
  element_name varchar(255) NOT NULL,
  element_internal_schema_id bigint,
  type_namespace varchar(255),
  type_name varchar(255),
  type_internal_schema_id bigint,
  deleted boolean NOT NULL DEFAULT FALSE,
  timestamp timestamp DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS __type__ (
  type_namespace varchar(255),
  type_name varchar(255) NOT NULL,
  schema_uri varchar(255),
  internal_schema_id bigint,
  deleted boolean NOT NULL DEFAULT FALSE,
  timestamp timestamp DEFAULT CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS __universal_name_alias__ (
  namespace varchar(255) NOT NULL,
  local_name varchar(255) NOT NULL,
  id_number bigint NOT NULL,
  id varchar(64) NOT NULL,
  alias varchar(600),
  deleted boolean NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS __transaction_log__ (
  id bigint NOT NULL,
  uri varchar(255) NOT NULL,
  timestamp timestamp DEFAULT CURRENT_TIMESTAMP,
  request_from varchar(255),
  type varchar(64),
  info text
);
CREATE TABLE IF NOT EXISTS __coord_trans__ (
  id varchar(255) NOT NULL,
  source_coord varchar(255),
  target_coord varchar(255),
  source_dimension integer,
  target_dimension integer,
  method varchar(64),
  value text,
  trans_error text,
  deleted boolean NOT NULL DEFAULT FALSE
);
CREATE TABLE IF NOT EXISTS __permission__ (
  account_name varchar(255),
  allow_deny boolean NOT NULL,
  feature_namespace varchar(255),
  feature_local_name varchar(255)
);
