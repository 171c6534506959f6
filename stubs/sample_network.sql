-- Stand-in for the network schema of the vendor's database server, run by H2 (MODE=Oracle) as the
-- URL's INIT on every connection, so it only creates and fills what is missing.
-- SAMPLE_NET: ten nodes in longitude and latitude; link costs in metres, each no less than the
-- great-circle distance between its ends; links 101-104 are level 2 (a highway), the rest level 1;
-- links 109, 110, 121 and 122 are one-way, and node 10 can be left but not reached.
--   7 -109-> 8 -110-> 9
--   |        ^        |
--   4 <----> 5 <----> 6
--   |        |        |
--   1 <====> 2 <====> 3 <-122- 10
-- SAMPLE_LOGICAL_NET is the same graph read as a logical network, without coordinates.

CREATE TABLE IF NOT EXISTS user_sdo_network_metadata (network VARCHAR(64) PRIMARY KEY,
  network_category VARCHAR(16), node_table_name VARCHAR(64), link_table_name VARCHAR(64),
  partition_table_name VARCHAR(64), partition_blob_table_name VARCHAR(64));
CREATE TABLE IF NOT EXISTS all_sdo_network_constraints (owner VARCHAR(64), "CONSTRAINT" VARCHAR(64),
  class_name VARCHAR(256), PRIMARY KEY (owner, "CONSTRAINT"));
CREATE TABLE IF NOT EXISTS sample_node (node_id NUMBER PRIMARY KEY, x NUMBER, y NUMBER);
CREATE TABLE IF NOT EXISTS sample_link (link_id NUMBER PRIMARY KEY, start_node_id NUMBER,
  end_node_id NUMBER, cost NUMBER, link_level NUMBER);
CREATE TABLE IF NOT EXISTS sample_partition (node_id NUMBER, partition_id NUMBER, link_level NUMBER,
  PRIMARY KEY (node_id, link_level));

MERGE INTO user_sdo_network_metadata KEY (network) VALUES
  ('SAMPLE_NET', 'SPATIAL', 'SAMPLE_NODE', 'SAMPLE_LINK', 'SAMPLE_PARTITION', NULL),
  ('SAMPLE_LOGICAL_NET', 'LOGICAL', 'SAMPLE_NODE', 'SAMPLE_LINK', 'SAMPLE_PARTITION', NULL);

MERGE INTO all_sdo_network_constraints KEY (owner, "CONSTRAINT") VALUES
  ('MDNETWORK', 'AVOID_HIGHWAYS', 'sample.AvoidHighwaysConstraint');

MERGE INTO sample_node KEY (node_id) VALUES
  (1, 10.00, 45.00), (2, 10.01, 45.00), (3, 10.02, 45.00),
  (4, 10.00, 45.01), (5, 10.01, 45.01), (6, 10.02, 45.01),
  (7, 10.00, 45.02), (8, 10.01, 45.02), (9, 10.02, 45.02), (10, 10.03, 45.00);

MERGE INTO sample_link KEY (link_id) VALUES
  (101, 1, 2, 800, 2), (102, 2, 1, 800, 2), (103, 2, 3, 800, 2), (104, 3, 2, 800, 2),
  (105, 4, 5, 1000, 1), (106, 5, 4, 1000, 1), (107, 5, 6, 1000, 1), (108, 6, 5, 1000, 1),
  (109, 7, 8, 900, 1), (110, 8, 9, 900, 1),
  (111, 1, 4, 1200, 1), (112, 4, 1, 1200, 1), (113, 4, 7, 1200, 1), (114, 7, 4, 1200, 1),
  (115, 2, 5, 1200, 1), (116, 5, 2, 1200, 1), (117, 3, 6, 1200, 1), (118, 6, 3, 1200, 1),
  (119, 6, 9, 1200, 1), (120, 9, 6, 1200, 1), (121, 5, 8, 1200, 1), (122, 10, 3, 1000, 1);

MERGE INTO sample_partition KEY (node_id, link_level) VALUES
  (1, 1, 1), (2, 1, 1), (4, 1, 1), (5, 1, 1), (7, 1, 1), (8, 1, 1),
  (3, 2, 1), (6, 2, 1), (9, 2, 1), (10, 2, 1),
  (1, 1, 2), (2, 1, 2), (3, 1, 2);
