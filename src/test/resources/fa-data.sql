-- Made-up ledger: orgs 11 and 12 under root 1, periods 2026-01..03 and adjustment period 202604.
INSERT INTO t_bos_org VALUES (1, 'Group', 0), (11, 'Plant A', 1), (12, 'Plant B', 1);
INSERT INTO t_bd_period VALUES (202601, '2026-01', 2026, DATE '2026-01-01', DATE '2026-01-31', FALSE),
    (202602, '2026-02', 2026, DATE '2026-02-01', DATE '2026-02-28', FALSE),
    (202603, '2026-03', 2026, DATE '2026-03-01', DATE '2026-03-30', FALSE),
    (202604, '2026-13', 2026, DATE '2026-03-31', DATE '2026-03-31', TRUE);
INSERT INTO t_fa_changemode VALUES (1, 'Purchase', 'ADD'), (2, 'Scrap', 'REDUCE'), (21, 'Merge', 'REDUCE'),
    (1455098287437775872, 'Value up', 'ADD'), (1455100429317956608, 'Value down', 'REDUCE');
INSERT INTO t_fa_assetcategory VALUES (501, 501, 'Buildings', 0), (502, 502, 'Equipment', 0), (503, 503, 'Computers', 502);
INSERT INTO t_fa_assetbook VALUES (801, 11, 1, 1, 202601, 202604), (802, 12, 1, 1, 202603, 202604), (803, 13, 1, 1, 202605, 202606);
INSERT INTO t_fa_card_real VALUES (1001, 1001, 'FA-001', 'Laptop', 7, 11, 503, 1, ''),
    (1002, 1002, 'FA-002', 'Hall', 1, 11, 501, 1, ''), (1003, 1003, 'FA-003', 'Truck', 5, 11, 502, 1, ''),
    (1004, 1004, 'FA-004', 'Lathe', 1, 11, 502, 1, 'DISPATCH'), (1005, 1005, 'FB-001', 'Printer', 1, 12, 503, 1, ''),
    (1006, 1006, 'FB-002', 'Desk', 1, 12, 502, 1, '');
-- fid, number, realcard, org, depreuse, book, cat, status, period, bizperiod, endperiod, clearperiod, date,
-- init_originalval, originalval, accumdepre, networth, decval, netamount, preusingamount, depredamount, monthdepre
INSERT INTO t_fa_card_fin VALUES
    (2001, 'FA-001', 1001, 11, 1, 801, 503, 'C', 202601, 202601, 99999999, 0, DATE '2026-01-10', -1, 1000, 40, 50, 0, 960, 100, 10, 20),
    (2002, 'FA-002', 1002, 11, 1, 801, 501, 'C', 202601, 202601, 99999999, 202602, DATE '2026-01-05', 30000, 32000, 5000, 0, 0, 27000, 0, 0, 500),
    (2003, 'FA-003', 1003, 11, 1, 801, 502, 'C', 202602, 202602, 99999999, 0, DATE '2026-02-03', -1, 5000, 0, 0, 0, 5000, 0, 0, 0),
    (2004, 'FA-004', 1004, 11, 1, 801, 502, 'C', 202602, 202602, 99999999, 0, DATE '2026-02-04', -1, 800, 0, 0, 0, 800, 0, 0, 30),
    (2005, 'FB-001', 1005, 12, 1, 802, 503, 'C', 202603, 202603, 99999999, 0, DATE '2026-03-02', -1, 600, 0, 0, 0, 600, 0, 0, 10),
    (2006, 'FB-002', 1006, 12, 1, 802, 502, 'C', 202602, 202602, 99999999, 0, DATE '2026-02-02', -1, 700, 0, 0, 0, 700, 0, 0, 10);
-- A full clear of the hall, a partial clear of two trucks.
INSERT INTO t_fa_clearbill VALUES (4001, 'C', 11, 2, DATE '2026-02-20', 202602, ''), (4002, 'C', 11, 2, DATE '2026-03-05', 202603, '');
INSERT INTO t_fa_clearbill_entry VALUES (5001, 4001, 1002, 1, 30000, 5000, 0, 0, 25000, 1, 1, '1'),
    (5002, 4002, 1003, 1, 2000, 100, 0, 0, 1900, 2, 1, '2');
INSERT INTO t_fa_restartclear VALUES (6001, 11, 1, 'C', 202603, 1003, '2');
INSERT INTO t_fa_assetsplit VALUES (7001, 11, 1, 'C', 202602, 1001, 5);
INSERT INTO t_fa_change_dept VALUES (3001, 11, 'C', DATE '2026-02-15'), (3002, 11, 'C', DATE '2026-03-10');
INSERT INTO t_fa_change_dept_entry VALUES (3101, 3001, 1001, 2001, 1, 1, 'fa_card_fin.originalval', '1000', '1200'),
    (3102, 3002, 1003, 2003, 1, 1, 'fa_card_fin.originalval', '5000', '4500');
INSERT INTO t_gl_voucher VALUES (9001, 'V-0001'), (9002, 'V-0002'), (9003, 'V-0003');
INSERT INTO t_ai_daptracker VALUES (11, 202601, 'fa_card_fin', 2001, 9001), (11, 202602, 'fa_clearbill', 4001, 9002),
    (11, 202602, 'fa_change_dept', 3001, 9003);
