-- Tables the fixed-asset reports read. Entity x is table t_x; a column comment renames the field
-- ("name"), names the entity it refers to ("name>target" or ">target"), and a table comment
-- "entity.entry" marks an entry table whose fid holds the header id.
CREATE TABLE t_bos_org (fid BIGINT PRIMARY KEY, fname VARCHAR(100), fparent BIGINT DEFAULT 0);
CREATE TABLE t_bd_period (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20), fperiodyear INT, fbegindate DATE, fenddate DATE,
    fisadjustperiod BOOLEAN DEFAULT FALSE);
CREATE TABLE t_fa_changemode (fid BIGINT PRIMARY KEY, fname VARCHAR(100), ftype VARCHAR(10));
CREATE TABLE t_fa_assetcategory (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fname VARCHAR(100), fparent BIGINT DEFAULT 0);
CREATE TABLE t_fa_assetbook (fid BIGINT PRIMARY KEY, forg BIGINT, fdepreuse BIGINT, fbasecurrency BIGINT,
    fstartperiod BIGINT, fcurperiod BIGINT);
CREATE TABLE t_fa_card_real (fid BIGINT PRIMARY KEY, fmasterid BIGINT, fnumber VARCHAR(50), fassetname VARCHAR(100),
    fassetamount DECIMAL(19, 2), forg BIGINT, fassetcat BIGINT, foriginmethod BIGINT, fsourceflag VARCHAR(20) DEFAULT '');
COMMENT ON COLUMN t_fa_card_real.foriginmethod IS '>fa_changemode';
CREATE TABLE t_fa_card_fin (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), frealcard BIGINT, forg BIGINT, fdepreuseid BIGINT,
    fassetbook BIGINT, fassetcat BIGINT, fbillstatus VARCHAR(1), fperiod BIGINT, fbizperiodid BIGINT, fendperiodid BIGINT,
    fclearperiod BIGINT DEFAULT 0, ffinaccountdate DATE, finit_originalval DECIMAL(19, 2) DEFAULT -1,
    foriginalval DECIMAL(19, 2), faccumdepre DECIMAL(19, 2), fnetworth DECIMAL(19, 2), fdecval DECIMAL(19, 2),
    fnetamount DECIMAL(19, 2), fpreusingamount DECIMAL(19, 2), fdepredamount DECIMAL(19, 2), fmonthdepre DECIMAL(19, 2) DEFAULT 0);
COMMENT ON COLUMN t_fa_card_fin.frealcard IS '>fa_card_real';
COMMENT ON COLUMN t_fa_card_fin.fdepreuseid IS 'depreuse';
COMMENT ON COLUMN t_fa_card_fin.fassetbook IS '>fa_assetbook';
COMMENT ON COLUMN t_fa_card_fin.fassetcat IS '>fa_assetcategory';
COMMENT ON COLUMN t_fa_card_fin.fbizperiodid IS 'bizperiod';
COMMENT ON COLUMN t_fa_card_fin.fendperiodid IS 'endperiod';
CREATE TABLE t_fa_clearbill (fid BIGINT PRIMARY KEY, fbillstatus VARCHAR(1), forg BIGINT, fchangemode BIGINT, fcleardate DATE,
    fclearperiod BIGINT, fclearsource VARCHAR(20) DEFAULT '');
COMMENT ON COLUMN t_fa_clearbill.fchangemode IS '>fa_changemode';
CREATE TABLE t_fa_clearbill_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, frealcard BIGINT, fdepreuse BIGINT,
    fassetvalue DECIMAL(19, 2), faddupdepre DECIMAL(19, 2), fdecval DECIMAL(19, 2), fdepredamount DECIMAL(19, 2),
    fnetamount DECIMAL(19, 2), fclearqty DECIMAL(19, 2), fbasecurrency BIGINT, fisclearall VARCHAR(1));
COMMENT ON TABLE t_fa_clearbill_entry IS 'fa_clearbill.detail_entry';
COMMENT ON COLUMN t_fa_clearbill_entry.frealcard IS '>fa_card_real';
CREATE TABLE t_fa_change_dept (fid BIGINT PRIMARY KEY, forg BIGINT, fbillstatus VARCHAR(1), fchangedate DATE);
CREATE TABLE t_fa_change_dept_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, frealcard1 BIGINT, ffincard1 BIGINT,
    fbasecurrency1 BIGINT, fdepreuse1 BIGINT, ffield VARCHAR(100), fbeforevalue VARCHAR(50), faftervalue VARCHAR(50));
COMMENT ON TABLE t_fa_change_dept_entry IS 'fa_change_dept.fieldentry';
COMMENT ON COLUMN t_fa_change_dept_entry.frealcard1 IS '>fa_card_real';
COMMENT ON COLUMN t_fa_change_dept_entry.ffincard1 IS '>fa_card_fin';
CREATE TABLE t_ai_daptracker (forgid BIGINT, fperiodid BIGINT, fbilltype VARCHAR(50), fsourcebillid BIGINT, fvoucherid BIGINT);
CREATE TABLE t_gl_voucher (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50));
CREATE TABLE t_fa_restartclear (fid BIGINT PRIMARY KEY, forg BIGINT, fdepreuse BIGINT, fbillstatus VARCHAR(1),
    fstartperiod BIGINT, frealcard BIGINT, fisclearall VARCHAR(1));
COMMENT ON COLUMN t_fa_restartclear.frealcard IS '>fa_card_real';
CREATE TABLE t_fa_assetsplit (fid BIGINT PRIMARY KEY, forg BIGINT, fdepreuse BIGINT, fbillstatus VARCHAR(1),
    fsplitperiod BIGINT, frealcard BIGINT, fchange_addupdepre DECIMAL(19, 2));
COMMENT ON COLUMN t_fa_assetsplit.frealcard IS '>fa_card_real';
