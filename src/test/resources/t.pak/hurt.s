start:
\
;
