start:
023,2
;
