start:
[isdraw,2
;
