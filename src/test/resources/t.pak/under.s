start:
031,8
;
