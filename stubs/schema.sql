-- Plainest stand-in for the platform's table of deploy records, for the tests and the README's try.
CREATE TABLE T_BAS_DEPLOYINFODETAIL (
    FID BIGINT AUTO_INCREMENT PRIMARY KEY,
    FFILENAME VARCHAR(255) NOT NULL
);
